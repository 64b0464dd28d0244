/*
 * Lazily creates one shared holder for the engine loader, settings, JNI factory and executor.
 * getInstance builds it with a fresh Builder on the first call, and every later call returns that
 * same object. No default is filled for settings, so the builder that getInstance uses leaves it
 * null.
 */
package app.engine;

import app.loader.EngineLoader;
import app.settings.EngineSettings;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class FlutterEngineHolder {

  private static boolean isAlreadyRequested = false;

  private static FlutterEngineHolder instance;

  private EngineLoader loader;
  private EngineSettings settings;
  private FlutterJNI.Factory jniConfig;
  private ExecutorService executor;

  private FlutterEngineHolder(EngineLoader loader, EngineSettings settings, FlutterJNI.Factory jniConfig, ExecutorService executor) {
    this.loader = loader;
    this.settings = settings;
    this.jniConfig = jniConfig;
    this.executor = executor;
  }

  public static FlutterEngineHolder getInstance() {
    isAlreadyRequested = true;

    if (instance == null) {
      Builder builder = new Builder();
      instance = builder.build();
    }

    return instance;
  }

  public EngineSettings getSettings() {
    return settings;
  }

  public ExecutorService getExecutor() {
    return executor;
  }

  public EngineLoader getLoader() {
    return loader;
  }

  public FlutterJNI.Factory getJniConfig() {
    return jniConfig;
  }

  public static final class Builder {
    private EngineLoader loader;
    private EngineSettings settings;
    private FlutterJNI.Factory jniConfig;
    private ExecutorService executor;

    /**
     * Order matters here: the loader is built from the executor and from the JNI object the
     * factory provides, so both are filled first.
     */
    private void ensureDefaults() {
      if (jniConfig == null) {
        jniConfig = new FlutterJNI.Factory();
      }

      if (executor == null) {
        // A cached pool starts threads on demand and reuses idle ones.
        executor = Executors.newCachedThreadPool(new WorkerThreadFactory());
      }

      if (loader == null) {
        loader = new EngineLoader(jniConfig.provideFlutterJNI(), executor);
      }
    }

    public FlutterEngineHolder build() {
      ensureDefaults();
      return new FlutterEngineHolder(loader, settings, jniConfig, executor);
    }

    private class WorkerThreadFactory implements ThreadFactory {
      private int threadCount = 0;

      @Override
      public Thread newThread(Runnable runnable) {
        final Thread workerThread = new Thread(runnable);
        // Names run flutter-worker-0, flutter-worker-1 and so on, counted per factory.
        final String threadName = "flutter-worker-" + threadCount++;
        workerThread.setName(threadName);
        return workerThread;
      }
    }
  }
}
