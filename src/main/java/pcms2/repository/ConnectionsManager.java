package pcms2.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pcms2.framework.Anchor;
import pcms2.framework.BoundObject;
import pcms2.framework.ObjectStateListener;
import pcms2.framework.SignalledException;
import pcms2.framework.util.Localizer;

/**
 * Manages repository connections. Keeps track on connections so that they
 * are closed when their owner anchor stops.
 */
public final class ConnectionsManager implements ObjectStateListener {
	/**
	 * Starts with no anchors tracked. Listener registration happens per added connection, not
	 * here.
	 */
	public ConnectionsManager(final Repository repository) {
		this.repository = repository;
		this.anchors = new HashMap();
	}

	/**
	 * Repository we manage.
	 */
	private final Repository repository;


	/**
	 * Mapping from client anchors to opened connections owned by these clients.
	 */
	private final Map anchors;

	/**
	 * Adds new connection.
	 * Stores connection in the context of anchor object. As soon as anchor is
	 * stopped all pending connections are closed.
	 *
	 * @param anchor      owner anchor
	 * @param connection  new connection being added
	 */
	public void addConnection(final Anchor anchor,
	    final Connection connection) {
		// Lookup and insert share one lock on the map, so two threads adding for the same new
		// anchor end up with one shared list.
		List connections;
		synchronized (anchors) {
			connections = (List)anchors.get(anchor);
			if (connections == null) connections = new ArrayList();
			// Putting an existing list back under the same key is harmless, so this runs for both
			// the new and the existing case.
			anchors.put(anchor, connections);
			// The list is filled while the map lock is still held, so objectStopped cannot take
			// and close the list before the connection is in it.
			synchronized (connections) {
				connections.add(connection);
			}
		}
		// Registers for the anchor's state changes so objectStopped runs when it stops. This
		// happens on every add, including repeat adds for the same anchor.
		repository.context.addObjectStateListener(anchor, this);
	}


	 /**
	  * Reacts on invocation object state change.
	  * Processes anchor stopped event by closing all connections
	  * attahed to this anchor.
	  *
	  * @param anchor  anchor whose stste changes
	  *
	  * @throws SignalledException  if connection closing failed
	  */
	 public void objectStopped(final BoundObject anchor)
	     throws SignalledException {
		 // The map entry is removed before any connection is closed. A later add for the same
		 // anchor then starts a fresh list.
		 List connections;
		 synchronized (anchors) {
			 connections = (List)anchors.remove(anchor);
		 }
		 // An anchor with no tracked connections, or one already processed, gives null here and
		 // nothing happens.
		 if (connections != null) synchronized (connections) {
			 for (Iterator iterator = connections.iterator();
				  iterator.hasNext(); ) {
				 final Connection connection = (Connection)iterator.next();
				 // A SignalledException from close leaves the loop, and later connections in this
				 // list are not closed.
				 connection.close();
			 }
		 }
	 }


	 /**
	  * Represents connection bound to particular anchor.
	  * All connections obtianed are traced by repository, so they are closed
	  * when the anchor they belong to stops.
	  */
	 public static class Connection extends Localizer {
		 /**
		  * Connection is created in open state.
		  *
		  * @param repository   repository instance
		  */
		 public Connection(final Repository repository) {
			 // Starts open; close() and checkClosed() are the only code shown that uses the flag.
			 this.repository = repository;
			 this.closed = false;
		 }


		/**
		 * Flag that connection is closed.
		 */
		protected volatile boolean closed;


		/**
		 * Repository we are working through.
		 */
		protected final Repository repository;


		/**
		 * Closes the connection.
		 * Executed when parent anchor stops.
		 *
		 * @throws SignalledException  if repository is signalled
		 */
		public void close() throws SignalledException {
			// When the repository is signalled this throws first, and the connection stays open.
			repository.checkSignalled();
			// The flag is volatile, so checkClosed on another thread sees the change without
			// locking.
			closed = true;
		}


		/**
		 * Ensures that connection didn't close until some moment.
		 *
		 * @throws SignalledException  if connection is closed
		 */
		protected void checkClosed() throws SignalledException {
			 // Subclass operations call this to refuse work once the owning anchor has stopped.
			 if (closed) throw
				 new SignalledException(message("connection.closed"));
		}
	}
}
