/*
 * Builds an incoming-call notification style for the named caller, wiring the given decline and
 * answer intents, and sets it on the supplied notification builder.
 */
package tech.zenvario.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;

public class DiscordianCallStyle31 {
  public static void apply(Notification.Builder b, String name, PendingIntent decline, PendingIntent answer) {
    Person.Builder person = new Person.Builder();
    person.setName(name);
    person.setImportant(true);

    Notification.CallStyle style = Notification.CallStyle.forIncomingCall(
        person.build(),
        decline,
        answer
    );

    b.setStyle(style);
  }
}
