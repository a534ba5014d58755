package com.talnolio.javarebel;

// Empty placeholder class.
class Placeholder2 {
}
