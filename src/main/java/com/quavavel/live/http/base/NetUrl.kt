package com.quavavel.live.http.base

/** Loads [debugWeb] instead of the home page that the config gives. */
var useDebug = false

var debugWeb = "http://localhost:8080/"

/** The backend's address; the start and the tests point it at the local stand-in. */
var baseUrl = "http://localhost:8081/"
