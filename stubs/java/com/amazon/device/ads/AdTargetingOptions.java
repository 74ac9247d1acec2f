/*
 * STAND-IN for Amazon's mobile ads SDK targeting options (the SDK is not served here); the code
 * only asks for the default targeting.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
