package kd.sdk.annotation;

/**
 * Stand-in for the platform SDK's deprecation mark (stubs/).
 */
public @interface SdkDeprecated {
}
