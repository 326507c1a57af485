/*
 * Checks the generated R class against the packaged resources. Every field of every nested R type
 * must resolve to an entry with the same name and type. Every layout must inflate without
 * throwing.
 */
package com.jalrorel.photoslidewidget;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.view.LayoutInflater;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyRFieldNamesItsPackagedResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// R fields are static ints, so getInt takes null as the instance.
				int id = field.getInt(null);
				assertEquals(field.getName(), res.getResourceEntryName(id));
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
			}
		}
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		for (Field field : R.layout.class.getFields()) {
			// With a null parent, no root's layout params are applied, and any inflate error fails
			// the test.
			inflater.inflate(field.getInt(null), null);
		}
	}
}
