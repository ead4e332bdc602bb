package com.quavavel.live.entity

/** The backend's global config: the home page and the address to share. */
class GetConfigGlobalBean(val h5url: String, val shareUrl: String?)
