package com.talnolio.javarebel;

public class DefaultStore extends HttpParams {
}
