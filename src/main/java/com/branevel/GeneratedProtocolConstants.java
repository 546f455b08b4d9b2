package com.branevel;

/** The SDK's protocol and build versions, as its package's manifest gives them (null when it gives none). */
final class GeneratedProtocolConstants {
    private GeneratedProtocolConstants() {
    }

    static String getProtocolVersion() {
        return GeneratedProtocolConstants.class.getPackage().getSpecificationVersion();
    }

    static String getSdkVersion() {
        return GeneratedProtocolConstants.class.getPackage().getImplementationVersion();
    }
}
