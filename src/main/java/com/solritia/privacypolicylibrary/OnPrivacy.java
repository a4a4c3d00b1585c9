/*
 * Callback interface that the policy fragment calls once the user accepts the policy.
 */
package com.solritia.privacypolicylibrary;

public interface OnPrivacy{
    void OnAccept();
}
