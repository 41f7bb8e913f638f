package com.ga.condor.wikisearch.gui.worker;

import com.ga.condor.wikisearch.db.WikiSearchResultWriter;
import com.ga.condor.wikisearch.model.WikiGraphInformation;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JComboBox;
import javax.swing.SwingWorker;

import org.talberio.studio.webcollector.Console;

public class GraphProxyFetcher extends SwingWorker<Set<WikiGraphInformation>, Void> {
	
	private final JComboBox cmbNetwork;
	
	public GraphProxyFetcher(final JComboBox cmbNetwork) {
		this.cmbNetwork = cmbNetwork;
	}

	@Override
	protected Set<WikiGraphInformation> doInBackground() throws Exception {
		return WikiSearchResultWriter.getInstance().getWikiGraphProxies();
	}
	
	@Override
	protected void done() {
		try {
			// Runs on the event dispatch thread, so the combo box may be changed here. A failure
			// in the background load arrives as ExecutionException, leaves the box unchanged and
			// is shown in the error area.
			Set<WikiGraphInformation> graphs = get();
			
			for(WikiGraphInformation proxy : graphs) {
				cmbNetwork.addItem(proxy);
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch (ExecutionException e) {
			e.printStackTrace();
			Console.setErrorMsg(e.getMessage(), true);
		}
	}
}
