/*
 * Holds what is tracked for one client: a fixed UUID and index, a replaceable network endpoint, a
 * lifecycle state, a round counter and a training data set size. A new record starts ONLINE with
 * round and size both zero. The state setters switch freely among the six CState values.
 * printState turns a state into display text for getStateText and toString.
 */
package tardis.cfl.app.data;

import java.util.UUID;

import pt.unl.fct.di.novasys.network.data.Host;

public class ClientData {

	/**
	 * No transition order is enforced here, so any setter may move a client from any state to any
	 * other.
	 */
	public static enum CState {
		ONLINE, STANDBY, READY, RUNNING, WAITING, OFFLINE
	}

	private final UUID id;
	/**
	 * Not final, because checkHostIsUpToDate replaces it when a different endpoint is reported.
	 */
	private Host client;
	private final int index;

	private CState state;

	private int round;

	private int trainDataSetSize;

	public ClientData(Host client, UUID id, int index) {
		this.id = id;
		this.client = client;
		this.index = index;
		this.state = CState.ONLINE;
		this.round = 0;
		this.setTrainDataSetSize(0);
	}

	public UUID getID() {
		return id;
	}

	public Host getClientEndpoint() {
		return client;
	}

	public int getIndex() {
		return index;
	}

	// Replaces the stored endpoint if it differs; returns the previous one, or null if unchanged.
	public Host checkHostIsUpToDate(Host from) {
		// Relies on Host.equals and needs a non-null stored endpoint, since it is dereferenced
		// here.
		if (!client.equals(from)) {
			Host h = client;
			this.client = from;
			return h;
		}
		return null;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public boolean isOnline() {
		return state == CState.ONLINE;
	}

	public boolean isStandby() {
		return state == CState.STANDBY;
	}

	public boolean isReady() {
		return state == CState.READY;
	}

	public boolean isRunning() {
		return state == CState.RUNNING;
	}

	public boolean isOffline() {
		return state == CState.OFFLINE;
	}

	public boolean isWaiting() {
		return state == CState.WAITING;
	}

	public void setOnline() {
		this.state = CState.ONLINE;
	}

	public void setStandby() {
		this.state = CState.STANDBY;
	}

	public void setReady() {
		this.state = CState.READY;
	}

	public void setRunning() {
		this.state = CState.RUNNING;
	}

	public void setOffline() {
		this.state = CState.OFFLINE;
	}

	public void setWaiting() {
		this.state = CState.WAITING;
	}

	public String getStateText() {
		return printState(state);
	}

	public int getTrainDataSetSize() {
		return trainDataSetSize;
	}

	public void setTrainDataSetSize(int trainDataSetSize) {
		this.trainDataSetSize = trainDataSetSize;
	}

	@Override
	public String toString() {
		// Each field sits on its own tab-indented line and the text ends with a newline; the
		// training data set size is not included.
		return "\tClient Identifier: " + id.toString() + "\n\tClient Host: " + client + "\n\tClient Index: " + index
				+ "\n\tRound: " + this.round + "\n\tState: " + printState(state) + "\n";
	}

	public static final String printState(CState s) {
		switch (s) {
		case ONLINE:
			return "Online";
		case STANDBY:
			return "Stand-by";
		case READY:
			return "Ready";
		case RUNNING:
			return "Running";
		case WAITING:
			return "Waiting";
		case OFFLINE:
			return "Offline";
		// None of the six constants reach this branch, and a null argument throws
		// NullPointerException at the switch instead.
		default:
			return "Unknown";
		}
	}

}
