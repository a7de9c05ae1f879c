/*
 * Spring bean that registers notifiers on snapshots in two ways. setSnapshotMonitors registers at
 * once from a map of Snapshot objects to lists of notifiers. setSnapshotMonitors4Str only stores
 * strings, and afterPropertiesSet later resolves them to beans by name through the application
 * context. Spring calls setApplicationContext before afterPropertiesSet, so the context is
 * available when the strings are resolved.
 */
package com.melvitix.pe.dynamic.core.monitor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SnapshotNotifierRegistry implements ApplicationContextAware, InitializingBean {
	private ApplicationContext applicationContext;

	private List strList;

	/**
	 * Each key must be a Snapshot and each value a List of SnapshotNotifier; any other type fails
	 * with ClassCastException at the casts.
	 */
	public void setSnapshotMonitors(Map snapshotMonitors) {
		for (Iterator it = snapshotMonitors.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Snapshot ss = (Snapshot) entry.getKey();
			List list = (List) entry.getValue();
			for (Iterator it2 = list.iterator(); it2.hasNext();) {
				SnapshotNotifier notifier = (SnapshotNotifier) it2.next();
				ss.registerSnapshotNotifier(notifier);
			}
		}
	}

	public void setSnapshotMonitors4Str(List strList) {
		this.strList = strList;
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void afterPropertiesSet() throws Exception {
		if (strList == null) {
			return;
		}
		for (Iterator it = this.strList.iterator(); it.hasNext();) {
			String str = (String) it.next();
			// Each string has the form 'snapshotBean:notifierBean1,notifierBean2', so 'tx:a,b'
			// gives snapshot 'tx' and notifiers 'a' and 'b'. A string with no ':' (index -1) or
			// starting with ':' (index 0) is skipped.
			int index = str.indexOf(':');
			if (index <= 0) {
				// no snapshot name before ':'
				continue;
			}
			String snapshotName = str.substring(0, index);
			// Names are not trimmed, so a space after a comma stays part of the bean name.
			String[] monitorNames = str.substring(index + 1).split("\\,");
			// getBean throws if no bean has this name or it is not of the given type, which aborts
			// afterPropertiesSet.
			Snapshot snapshot = applicationContext.getBean(snapshotName, Snapshot.class);
			for (int i = 0; i < monitorNames.length; i++) {
				SnapshotNotifier notifier = applicationContext.getBean(monitorNames[i],
						SnapshotNotifier.class);
				snapshot.registerSnapshotNotifier(notifier);
			}
		}

	}

}
