/*
 * Manual check that writes one value to group "test" and prints it back.
 */
package com.allenor.cache.test;

import com.allenor.cache.Cache;

public class Test {
    public static void main(String[] args) {
        Cache cache = new Cache("test");

        cache.set("haha","hahs");
        System.out.println(cache.get("haha"));
    }
}
