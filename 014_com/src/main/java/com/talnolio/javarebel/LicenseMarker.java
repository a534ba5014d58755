package com.talnolio.javarebel;

class LicenseMarker {

}
