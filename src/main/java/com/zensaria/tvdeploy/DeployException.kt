package com.zensaria.tvdeploy

/** Thrown for any failure during a deploy; [userMessage] is shown directly to the user. */
class DeployException(val userMessage: String, cause: Throwable? = null) : Exception(userMessage, cause)
