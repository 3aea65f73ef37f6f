/*
 * Checks that App.greeting starts with its fixed prefix, whatever the version is.
 */
package org.example.example;

import static org.junit.Assert.assertTrue;

public class AppTest {

    @org.junit.Test
    public void greets() {
        assertTrue(App.greeting().startsWith("Hello from example "));
    }

}
