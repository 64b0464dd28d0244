package app.loader;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;

/**
 * Loads the engine through its FlutterJNI, running work on the given executor.
 */
public class EngineLoader {
  private final FlutterJNI flutterJNI;
  private final ExecutorService executor;

  public EngineLoader(FlutterJNI flutterJNI, ExecutorService executor) {
    this.flutterJNI = flutterJNI;
    this.executor = executor;
  }
}
