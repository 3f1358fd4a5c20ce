// Stand-in for the Digits SDK: the session handed to AuthCallback.success; it carries nothing (no registry serves it).
package com.digits.sdk.android;

public class DigitsSession {
}
