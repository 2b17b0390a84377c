package com.solsadex.showcase.application;

/**
 * Folders of the data directory; the last six lie in the images folder.
 */
public enum ShowcaseResourceTypeEnum {
    MODELS("models"),
    ORIGINALS("originals"),
    DOCUMENTS("documents"),
    IMAGES("images"),
    VARIANTS("variants"),
    USERS("users"),
    THUMBNAILS("thumbnails"),
    PARTS("parts"),
    FLOORS("floors"),
    BACKGROUNDS("backgrounds"),
    PALETTES("palettes"),
    VARIANT_IMAGES("variants");

    private final String directoryName;

    ShowcaseResourceTypeEnum(final String directoryName) {
        this.directoryName = directoryName;
    }

    public String getDirectoryName() {
        return directoryName;
    }
}
