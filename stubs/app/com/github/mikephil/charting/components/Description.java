// Stand-in for MPAndroidChart 3.0.x Description (the library is not served here). This stand-in
// draws no description; the app only sets none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
