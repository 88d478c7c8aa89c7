/*
 * Stores an agent, a context and a flag, and on run passes all three unchanged to
 * FlurryAgent.access$1200.
 */
package com.flurry.android;

import android.content.Context;

final class d
  implements Runnable
{
  private FlurryAgent c;
  private Context a;
  private boolean b;

  d(FlurryAgent agent, Context context, boolean flag)
  {
    this.c = agent;
    this.a = context;
    this.b = flag;
  }

  public final void run()
  {
    FlurryAgent.access$1200(this.c, this.a, this.b);
  }
}
