package com.zensaria.tvdeploy

/**
 * User-facing text for one language. Fields typed (String) -> String build a message around a
 * value given at the call site. As a data class, equality compares those lambdas by reference, not
 * by their output.
 */
data class Strings(
    val title: String,
    val phoneIpLabel: (String) -> String,
    val phoneIpUnavailable: String,
    val ipHint: String,
    val deployButton: String,
    val deployingButton: String,
    val setupSamsung: String,
    val setupLg: String,
    val success: String,
    val errorPrefix: String,

    // Progress messages
    val progressConnecting: (String) -> String,
    val progressConnected: String,
    val progressSending: String,
    val progressInstalling: String,
    val progressInstalled: String,
    val progressLaunching: String,
    val progressFetchingKey: (String) -> String,
    val progressSshEstablished: String,
    val progressLaunchUnconfirmed: String,

    // Error messages
    val errSamsungConnect: (String) -> String,
    val errSamsungTransfer: String,
    val errSamsungInstall: (String) -> String,
    val errLgKeyServer: String,
    val errLgUnreachable: (String) -> String,
    val errLgSsh: String,
    val errLgInstall: (String) -> String,
    val errLgTimeout: String,
    val errGeneric: (String) -> String
)
