// Stand-in for Google Play services' Google+ API: a profile with an id, a display name and a given and family
// name; every other field is absent (its has* answers false) (no registry serves it).
package com.google.android.gms.plus.model.people;

import java.util.List;

public class Person {

    public interface Name {
        boolean hasFamilyName();

        String getFamilyName();

        boolean hasGivenName();

        String getGivenName();
    }

    public interface Image {
        boolean hasUrl();

        String getUrl();
    }

    public interface Cover {
        boolean hasCoverPhoto();

        CoverPhoto getCoverPhoto();

        boolean hasCoverInfo();

        CoverInfo getCoverInfo();

        int getLayout();

        interface CoverPhoto {
            boolean hasUrl();

            String getUrl();

            boolean hasWidth();

            int getWidth();

            boolean hasHeight();

            int getHeight();
        }

        interface CoverInfo {
            boolean hasLeftImageOffset();

            int getLeftImageOffset();

            boolean hasTopImageOffset();

            int getTopImageOffset();
        }
    }

    public interface AgeRange {
        int getMin();
    }

    public interface PlacesLived {
    }

    private final String id;
    private final String displayName;
    private final String givenName;
    private final String familyName;

    public Person(String id, String displayName, String givenName, String familyName) {
        this.id = id;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public boolean hasId() {
        return id != null;
    }

    public String getId() {
        return id;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasName() {
        return givenName != null || familyName != null;
    }

    public Name getName() {
        return new Name() {
            public boolean hasFamilyName() {
                return familyName != null;
            }

            public String getFamilyName() {
                return familyName;
            }

            public boolean hasGivenName() {
                return givenName != null;
            }

            public String getGivenName() {
                return givenName;
            }
        };
    }

    public boolean hasObjectType() {
        return false;
    }

    public int getObjectType() {
        return 0;
    }

    public boolean hasGender() {
        return false;
    }

    public int getGender() {
        return 0;
    }

    public boolean hasLanguage() {
        return false;
    }

    public String getLanguage() {
        return null;
    }

    public boolean hasPlacesLived() {
        return false;
    }

    public List<PlacesLived> getPlacesLived() {
        return null;
    }

    public boolean hasVerified() {
        return false;
    }

    public boolean isVerified() {
        return false;
    }

    public boolean hasCover() {
        return false;
    }

    public Cover getCover() {
        return null;
    }

    public boolean hasBirthday() {
        return false;
    }

    public String getBirthday() {
        return null;
    }

    public boolean hasAgeRange() {
        return false;
    }

    public AgeRange getAgeRange() {
        return null;
    }

    public boolean hasUrl() {
        return false;
    }

    public String getUrl() {
        return null;
    }

    public boolean hasRelationshipStatus() {
        return false;
    }

    public int getRelationshipStatus() {
        return 0;
    }

    public boolean hasImage() {
        return false;
    }

    public Image getImage() {
        return null;
    }
}
