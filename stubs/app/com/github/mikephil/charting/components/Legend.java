// Stand-in for MPAndroidChart 3.0.x Legend (the library is not served here). This stand-in never
// draws a legend; the app only turns it off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
