// Stand-in for Flutter's FlutterJNI (Flutter is not served here): no native engine behind it.
package io.flutter.embedding.engine;

public class FlutterJNI {
  public static class Factory {
    public FlutterJNI provideFlutterJNI() {
      return new FlutterJNI();
    }
  }
}
