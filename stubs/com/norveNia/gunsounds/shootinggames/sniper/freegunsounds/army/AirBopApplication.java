// Stands in for the AirBop push SDK's application class: a plain Application, no push registration.
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.Application;

public class AirBopApplication extends Application {
}
