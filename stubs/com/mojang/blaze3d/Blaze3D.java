// Stands in for Blaze3D: opening a folder only says which one, as there is no desktop here.
package com.mojang.blaze3d;

import java.nio.file.Path;

public final class Blaze3D {
    private Blaze3D() {}

    public static void openPath(Path path) {
        System.out.println("[폴더 열기] " + path);
    }
}
