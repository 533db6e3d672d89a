// Stand-in for Face (com.google.android.gms.vision.face), one detected face. The stand-in
// detector finds none, so nothing here is read.
package com.google.android.gms.vision.face;

public class Face {

    private Face() {
    }
}
