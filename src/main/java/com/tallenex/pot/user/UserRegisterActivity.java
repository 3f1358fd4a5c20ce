/*
 * Declares an empty UserRegisterActivity class with no members.
 */
package com.tallenex.pot.user;

public class UserRegisterActivity {}
