// Stand-in for AATKit's automatic consent (com.intentsoftware.addapptr.ConsentAutomatic, AATKit):
// consent left to a consent platform; only a type here.
package com.intentsoftware.addapptr;

public class ConsentAutomatic {
}
