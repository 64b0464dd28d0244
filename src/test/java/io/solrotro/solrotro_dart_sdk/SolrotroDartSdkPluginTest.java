package io.solrotro.solrotro_dart_sdk;

import static org.junit.Assert.assertEquals;

import io.solrotro.example.FlutterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolrotroDartSdkPluginTest {
  private final FlutterHost host = new FlutterHost(true, null);

  @Test
  public void isBleAvailableAnswersFromTheManager() {
    assertEquals(true, host.call(FlutterHost.BLE_CHANNEL, "isBleAvailable", null).value);
  }
}
