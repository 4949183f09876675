/*
 * Lists fingerprint sensor states, from unsupported through no enrolled fingerprints to ready.
 */
package com.pelnovo.mybillpayment.services

enum class SensorState {
    NOT_SUPPORTED,
    NOT_BLOCKED,
    NO_FINGERPRINTS,
    READY
}
