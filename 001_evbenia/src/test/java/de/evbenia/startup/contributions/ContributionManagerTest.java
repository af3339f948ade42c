/*
 * Tests how ContributionManager merges contribution XML and how it closes in an emergency. Each
 * contribution is parsed into ApplicationContent by ApplicationContentMemento and merged into one
 * static manager, so whatever the first test merged is still there in the second. A command's type
 * attribute is this class's name, a colon and a field name, and it resolves to the CommandType
 * held in that static field.
 */
package de.evbenia.startup.contributions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.commands.CommandHandler;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.undo.UndoService;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.contributions.internal.ApplicationContentMemento;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContributionManagerTest {

	/**
	 * Public static fields that the type attributes reach through TYPE plus the field name.
	 */
	public static final CommandType OPEN = new CommandType(), RECENT = new CommandType();

	static final ContributionManager manager = new ContributionManager();

	/**
	 * The class name followed by a colon; the field name is appended in the XML.
	 */
	static final String TYPE = ContributionManagerTest.class.getName() + ":";

	static ApplicationContent load(String xml) throws Exception {
		return (ApplicationContent) ApplicationContentMemento.getDefault().loadAndInstantiate(new StringReader(xml));
	}

	static List<String> ids(List<?> list) {
		List<String> ids = new ArrayList<String>();
		// Anything that is not a MenuContribution is cast to EntryDescription, so other element
		// types would throw ClassCastException.
		list.forEach(o -> ids.add(o instanceof MenuContribution m ? m.id : ((EntryDescription) o).id));
		return ids;
	}

	/** Menus and entries are placed by refId and "top"; commands bind to entries and keys, also later ones. */
	@Test
	void mergesContributions() throws Exception {
		// Level 1 gives a file menu with "open" (with "recent" nested inside) and "save", an edit
		// menu, the "open" command, and the key ctrl-r for "recent", whose command only comes in
		// the next contribution.
		manager.merge(load("<contribution startLevel='1'><menu id='file'><entry id='open' commandId='open'>"
				+ "<entry id='recent' commandId='recent'/></entry><entry id='save'/></menu><menu id='edit'/>"
				+ "<command id='open' type='" + TYPE + "OPEN'/><controlKey key='ctrl-r' commandId='recent'/></contribution>"));
		// "view" goes after "file" by refId, "first" goes to the top, and the file entries "close"
		// (placed after "open") and "quit" are merged into the existing menu.
		manager.merge(load("<contribution startLevel='2'><menu id='view' refId='file'/><menu id='first' refId='top'/>"
				+ "<menu id='file'><entry id='close' refId='open'/><entry id='quit'/></menu>"
				+ "<command id='recent' type='" + TYPE + "RECENT'/></contribution>"));

		MenuContribution[] menus = manager.getMenus();
		// "first" moved to the top, "view" follows "file", and "edit" stays last.
		assertEquals(List.of("first", "file", "view", "edit"), ids(List.of(menus)));
		List<EntryDescription> file = menus[1].entries;
		// "close" follows "open" as its refId asks, "quit" follows "close", and "save" from the
		// first contribution ends up last.
		assertEquals(List.of("open", "close", "quit", "save"), ids(file));
		assertSame(OPEN, file.get(0).command);
		// The nested entry is bound to RECENT even though that command was merged after the entry.
		assertSame(RECENT, file.get(0).entries.get(0).command);

		List<String> params = new ArrayList<String>();
		CommandDistributor.addHandler(new CommandHandler(RECENT, this) {
			@Override
			public void execute(String p) {
				params.add(p);
			}
		});
		// keyPressed returns true once the handler bound through ctrl-r has run, and it passes the
		// second argument to execute.
		assertTrue(CommandDistributor.keyPressed("ctrl-r", "a.jcmr"));
		assertEquals(List.of("a.jcmr"), params);
	}

	/**
	 * A mandatory service whose start throws.
	 */
	public static class FailingService implements IApplicationService {

		@Override
		public void start() {
			throw new IllegalStateException("broken");
		}

		@Override
		public void stop() {
		}

		@Override
		public boolean isMandatory() {
			return true;
		}
	}

	/** A failing service start closes with its message; a restart exception without one asks for a restart. */
	@Test
	void emergencyClose() throws Exception {
		List<Object> told = new ArrayList<Object>();
		// The error listener adds the value it receives to told, next to the key of any FATAL log
		// message.
		manager.addErrorListener(told::add);
		Notifier.addListener(new Listener(this, Logger.LOG_MESSAGE) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (((Message) event.data).severity == Message.FATAL) {
					told.add(((I18NMessage) ((Message) event.data).text).key);
				}
			}
		});
		manager.merge(load("<contribution><service class='" + FailingService.class.getName() + "'/></contribution>"));
		manager.startServices(true);
		// The fatal log key comes first, then false from the error listener.
		assertEquals(List.of(I18NKeys.startServiceProblem, false), told);
		// After the mandatory service fails, the manager is stopping and undo saving is turned
		// off.
		assertTrue(manager.stopping && UndoService.getDefault().dontSave);

		// A RestartException without a message makes the error listener receive true as the third
		// entry.
		manager.emergencyClose(new RestartException(null));
		assertEquals(true, told.get(2));
	}
}
