/*
 * Given a non-null string, passes it with the ab state's d and b fields to n.access$1100, then
 * gives c.a a new i; a null string only logs a message.
 */
package com.flurry.android;

final class t
  implements Runnable
{
  private ab b;
  private String a;

  t(ab state, String value)
  {
    this.b = state;
    this.a = value;
  }

  public final void run()
  {
    if (this.a != null)
    {
      n.access$1100(this.b.d, this.b.b, this.a);
      this.b.c.a(new i((byte)8, this.b.d.i()));
      return;
    }
    z.d(n.a, "Unable to launch in app market: " + this.b.a);
  }
}
