package com.galvonix.phone;

/** The application version. */
final class BuildInfo {
    static final String VERSION = "3.0.5";
    /**
     * Holds only a constant, so it is never instantiated.
     */
    private BuildInfo() {}
}
