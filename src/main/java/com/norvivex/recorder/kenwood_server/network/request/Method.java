package com.norvivex.recorder.kenwood_server.network.request;

public enum Method {
    GET, POST, PUT, DELETE
}
