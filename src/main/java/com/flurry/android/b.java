/*
 * Defers one call: stores an agent and context now, and hands both to FlurryAgent.access$1100 when
 * run.
 */
package com.flurry.android;

import android.content.Context;

final class b
  implements Runnable
{
  private FlurryAgent b;
  private Context a;

  b(FlurryAgent agent, Context context)
  {
    this.b = agent;
    this.a = context;
  }

  public final void run()
  {
    FlurryAgent.access$1100(this.b, this.a);
  }
}
