package vicio.app;

import vicio.testkit.Check;

public class MainTest {
    public static void main(String[] args) {
        Check.equal('"', Main.message().charAt(0));
        System.out.println("MainTest passed");
    }
}
