/*
 * Lists the four authentication stages: required, in progress, succeeded and failed.
 */
package com.rennerel.zbevpn.model

enum class AuthState {
    AUTH_REQUIRED,
    AUTHENTICATING,
    AUTH_OK,
    AUTH_FAILED,
}
