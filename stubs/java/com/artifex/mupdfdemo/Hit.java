// Stand-in for MuPDF's Hit (com.artifex.mupdfdemo, not served by any registry): what a tap on a
// page landed on.
package com.artifex.mupdfdemo;

public enum Hit {
    Nothing, Widget, Annotation
}
