package com.elmelia.client.android;

/**
 * A task whose work runs on a thread of its own, off the caller's thread.
 */
abstract class BackgroundTask
{
  abstract Object doInBackground(Object... params);

  final void execute(final Object... params)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        doInBackground(params);
      }
    }).start();
  }
}
