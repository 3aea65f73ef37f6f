package org.example.example;

public class App {

    /**
     * AppTest checks only the text before the version, so that prefix must stay exactly as it is.
     */
    public static String greeting() {
        return "Hello from example " + BuildInfo.VERSION;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(greeting());
        // commons-codec is not on this application's classpath: it is loaded from the packed jar.
        Object hex = new PackedDependenciesClassLoader().loadClass("org.apache.commons.codec.binary.Hex")
            .getMethod("encodeHexString", byte[].class).invoke(null, (Object) "example".getBytes("UTF-8"));
        System.out.println("Hex of 'example' from the packed commons-codec: " + hex);
    }

}
