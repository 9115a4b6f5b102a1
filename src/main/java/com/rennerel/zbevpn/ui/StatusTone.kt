/*
 * Lists three tones a status can take: neutral, success or error.
 */
package com.rennerel.zbevpn.ui

enum class StatusTone { Neutral, Success, Error }
