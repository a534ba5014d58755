package com.talnolio.javarebel;

/*default*/class Placeholder {

}
