package vicio.app;

import vicio.jsonlite.Json;
import vicio.util.Greeting;

public class Main {
    public static String message() {
        return Json.quote(Greeting.greet("plinto"));
    }

    public static void main(String[] args) {
        System.out.println(message());
    }
}
