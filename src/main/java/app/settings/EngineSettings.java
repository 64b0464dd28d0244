package app.settings;

/**
 * Engine settings for FlutterEngineHolder; the builder gives none by default.
 */
public class EngineSettings {
}
