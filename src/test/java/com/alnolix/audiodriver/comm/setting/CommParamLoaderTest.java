package com.alnolix.audiodriver.comm.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.alnolix.btprotocol.comm.api.BluetoothCommParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommParamLoaderTest {

	@Test
	public void parametersRoundTripThroughXmlForThisPhoneOnly() {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		AudioCommParam param = new AudioCommParam();
		param.XCP_setSendBaud((short) 2500);
		param.XCP_setRecvBaud((short) 1837);
		param.XCP_setVoltage((short) 3300);
		param.XCP_setSendVolume(0.2f);
		param.XCP_setAudioSource(6);
		param.XCP_setFrameLength((short) 128);
		param.XCP_setPlaySampleFrequency(48000);
		param.XCP_setRecordSampleFrequency(48000);
		String path = new File(dir, "audio.xml").getPath();
		CommParamLoader<AudioCommParam> loader = new CommParamLoader<>("audio");
		assertTrue(loader.SaveToFileSystem(path, param));

		AudioCommParam back = loader.LoadFromFileSystem(path);
		assertEquals(2500, back.XCP_getSendBaud());
		assertEquals(1837, back.XCP_getRecvBaud());
		assertEquals(3300, back.XCP_getVoltage());
		assertEquals(0.2f, back.XCP_getSendVolume(), 0f);
		assertEquals(6, back.XCP_getAudioSource());
		assertEquals(128, back.XCP_getFrameLength());
		assertEquals(48000, back.XCP_getRecordSampleFrequency());

		// the Bluetooth set under its own tag
		String btPath = new File(dir, "bt.xml").getPath();
		CommParamLoader<BluetoothCommParam> btLoader = new CommParamLoader<>("bluetooth");
		assertTrue(btLoader.SaveToFileSystem(btPath, new BluetoothCommParam((short) 11)));
		BluetoothCommParam bt = btLoader.LoadFromFileSystem(btPath);
		assertEquals(2, bt.XCP_getRfCommMethod());
		assertEquals(3000, bt.XCP_getSleepTime());
		assertEquals(1, bt.XCP_getNeedPair());

		// another phone model finds no entry; the shipped files hold none, so defaults apply
		ShadowBuild.setModel(Build.MODEL + "-other");
		assertNull(new CommParamLoader<AudioCommParam>("audio").LoadFromFileSystem(path));
		assertNull(new CommParamLoader<AudioCommParam>("audio").LoadFromResource(CSettingFactory.PATH_RESOURCE_STRING));
		assertEquals(3675, CSettingFactory.F2FCreate(null).getRecordBaudRate());
	}
}
