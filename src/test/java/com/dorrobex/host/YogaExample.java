/*
 * Parses each command-line argument with YogaConverter and prints what comes out, taking the
 * style-string path when the argument has no '=' and the code path otherwise.
 */
package com.dorrobex.host;

import com.dorrobex.yoga.converter.YogaConverter;

/**
 * Converts each argument and prints the Yoga value: a style string ("12", "50%", "auto"), or a
 * code as NAME=CODE for YogaConverter's toNAME (edge=3, justify=5, alignSelf=-1).
 * mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.dorrobex.host.YogaExample -Dexec.args="12 50% auto edge=3"
 */
public class YogaExample {

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals < 0) {
                System.out.println(arg + " -> " + YogaConverter.parseValue(arg) + ", number " + YogaConverter.parseNumber(arg));
                continue;
            }
            String name = arg.substring(0, equals);
            // The method is found by name: for edge=3 the name becomes toEdge and is called with
            // 3, with the part after '=' parsed as an int.
            Object value = YogaConverter.class.getMethod("to" + Character.toUpperCase(name.charAt(0)) + name.substring(1), int.class)
                    .invoke(null, Integer.parseInt(arg.substring(equals + 1)));
            System.out.println(arg + " -> " + value);
        }
    }
}
