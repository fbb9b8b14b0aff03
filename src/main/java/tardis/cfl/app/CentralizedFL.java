/*
 * Runs one side of a centralized federated-learning session on Babel: started as "server" or
 * "client", it loads the configuration, registers the matching transport protocol, and launches a
 * python3 script (server.py or client.py) whose stdin and stdout carry parameters and weights as
 * text lines. A client registers with a neighbor as soon as one comes up and receives an index, a
 * round count and a local epoch count. Typing "start" at the server console then drives the
 * exchange through these phases: prepare, ready, start, train-set sizes, and rounds. The handlers
 * share missingClientReplies, which each phase counts down to zero and then resets to
 * clientsInTraining. The Python exchange is lockstep: each write is followed by reading exactly
 * the lines the script is expected to print, so the order of writes and reads must match the
 * scripts.
 */
package tardis.cfl.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.exceptions.ProtocolAlreadyExistsException;
import pt.unl.fct.di.novasys.babel.protocols.client.ClientProtocol;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.server.ServerProtocol;
import pt.unl.fct.di.novasys.network.data.Host;

import tardis.cfl.app.data.ClientData;
import tardis.cfl.app.messages.PrepareTrainingMessage;
import tardis.cfl.app.messages.ReadyMessage;
import tardis.cfl.app.messages.RegisterMessage;
import tardis.cfl.app.messages.RegisterReplyMessage;
import tardis.cfl.app.messages.RoundCompletedMessage;
import tardis.cfl.app.messages.StartNextRoundMessage;
import tardis.cfl.app.messages.StartTrainingMessage;
import tardis.cfl.app.messages.StartTrainingReplyMessage;
import tardis.cfl.app.messages.TerminateMessage;
import tardis.cfl.app.notifications.CleanUpNotification;
import tardis.cfl.app.notifications.ShowClientsNotification;
import tardis.cfl.app.notifications.StartTrainingNotification;

public class CentralizedFL extends GenericProtocol {
	
	private static final Logger logger = LogManager.getLogger(CentralizedFL.class);

	// Default configuration file, replaced when one is given on the command line
	public static String configFileName = "babel.conf"; 
	
	// Protocol information, to register in babel
	public static final short PROTO_ID = 666;
	public static final String PROTO_NAME = "CentralizedFLSupport";
	
	// Protocol parameters
	public static final String PAR_FL_ROUNDS = "CentralizedFL.Rounds";
	public static final String DEFAULT_FL_ROUNDS = "100";
	public static final String PAR_FL_LOCAL_EPOCH = "CentralizedFL.LocalEpoch";
	public static final String DEFAULT_FL_LOCAL_EPOCH = "1";
	public static final String PAR_FL_DATA_LOCATION = "CentralizedFL.Data";
	public static final String DEFAULT_FL_DATA_LOCATION = "./cifar10_data";
	public static final String PAR_FL_BATCH_SIZE = "CentralizedFL.BatchSize";
	public static final String DEFAULT_FL_BATCH_SIZE = "4";
	public static final String PAR_FL_WORKERS = "CentralizedFL.Workers";
	public static final String DEFAULT_FL_WORKERS = "2";

	// Babel instance and loaded configuration
	private Babel babel;
	private Properties props;
	
	/**
	 * Selects the role. Handlers meant for the other role log a warning and return at once.
	 */
	private boolean isClient;
	
	// Control information server side
	private int nextIndexToAtribute;
	/**
	 * Keyed by the client's UUID string from RegisterMessage. Its size is the number of clients
	 * asked to train when "start" is typed.
	 */
	private final HashMap<String, ClientData> clientIndexes;
	/**
	 * Holds the same ClientData objects, keyed by assigned index, so they can be visited in
	 * registration order.
	 */
	private final HashMap<Integer, ClientData> clientData;
	/**
	 * Keyed by network endpoint. It is used to mark clients offline on NeighborDown and for the
	 * Waiting-state checks, and is re-keyed when a known client registers from a new endpoint.
	 */
	private final HashMap<Host, ClientData> clients;
	
	// Control information client side
	private UUID myIdentifier;
	/**
	 * -1 until the first matching registration reply is accepted; once set, later replies are
	 * ignored.
	 */
	private int myIndex;
	/**
	 * Stays null until registration succeeds. While it is null, every new neighbor is sent a
	 * RegisterMessage.
	 */
	private Host server;

	// Common data  
	private int rounds;
	private int local_epoch;
	private String data;
	private int batch_size;
	private int workers;
	
	// Python process control
	private Scanner pythonReader;
	private PrintStream pythonWriter;
	private BufferedReader pythonError;
	private Process pythonProcess;
	/**
	 * Server console thread (null on clients). It is also the monitor used by the console to wait
	 * until a triggered notification has been handled. Interrupting it wakes it from sleep or
	 * wait, and its loop then prints the prompt again.
	 */
	private final Thread controlThread;
	private Thread pythonErrorLog;
	/**
	 * Client thread that waits for the local weights of the current round.
	 */
	private Thread trainingThread;
	
	// Control application
	private boolean running;
	/**
	 * Client count captured when training starts; each phase resets missingClientReplies to this
	 * value.
	 */
	private int clientsInTraining;
	private int missingClientReplies;
	/**
	 * On the server it is set to 1 after the train-set-size phase and incremented after each full
	 * round. On a client it is copied from StartNextRoundMessage.
	 */
	private int currentRound;
	/**
	 * Set to false when training ends or on "exit"; the console loop and the Python stderr loop
	 * stop when they see it false.
	 */
	private boolean keepExecuting;
		
    public CentralizedFL(boolean isClient, String[] args) {
		// Loads the configuration and the settings both roles send to Python; a configuration load
		// failure ends the JVM. ChannelAvailableNotification is subscribed here so that the
		// message handlers get registered once the transport protocol's channel appears.
		super(PROTO_NAME, PROTO_ID);
		
		this.isClient = isClient;
		
		running = false;
		trainingThread = null;
		keepExecuting = true;
		
		try {
			this.props = Babel.loadConfig(args, configFileName);
        } catch (Exception e) {
			System.err.println("Error loading babel configuration");
			e.printStackTrace();
			System.exit(1);
		}
		
        babel = Babel.getInstance();

        try {
			subscribeNotification(ChannelAvailableNotification.NOTIFICATION_ID, this::uponChannelAvailableNotification);
		} catch (HandlerRegistrationException e) {
			e.printStackTrace();
			System.exit(1);
		}
        
        data = props.getProperty(PAR_FL_DATA_LOCATION, DEFAULT_FL_DATA_LOCATION);
        // Integer.parseInt throws NumberFormatException for a non-numeric configured value, which
        // ends construction.
        batch_size = Integer.parseInt(props.getProperty(PAR_FL_BATCH_SIZE, DEFAULT_FL_BATCH_SIZE));
        workers = Integer.parseInt(props.getProperty(PAR_FL_WORKERS, DEFAULT_FL_WORKERS));
        
		if (this.isClient) {
			controlThread = null;
			clientIndexes = null;
			clientData = null;
			clients = null;
		} else {
			// Server console: it reads commands from stdin and hands work to the protocol thread
			// through notifications.
			controlThread = new Thread(new Runnable() {

				@Override
				public void run() {
					
					BufferedReader prompt = new BufferedReader(new InputStreamReader(System.in));
					
					while (keepExecuting) {
						try {
							System.out.print("Type 'clients', 'start', or 'exit' to proceed\ncmd> ");
							// Polls ready() every 600 ms instead of blocking in readLine, so an
							// interrupt lands in the sleep and keepExecuting is checked again.
							while (! prompt.ready()) {
								Thread.sleep(600);
							}
							String cmd = prompt.readLine().trim();
							
							switch (cmd) {
							case "clients":
								// The trigger and the wait are in one synchronized block. The
								// handler must take this lock before calling notify, and the lock
								// is released only by wait, so the notify cannot arrive before the
								// console is waiting.
								synchronized (controlThread) {
									triggerNotification(new ShowClientsNotification());
									controlThread.wait();
								}
								break;
							case "start":
								// running becomes true in uponStartTrainingNotification, so a
								// second "start" is refused. Commands other than the three listed
								// match no case and just bring the prompt back.
								if (! running) {
									synchronized (controlThread) {
										triggerNotification(new StartTrainingNotification());
										controlThread.wait();
									}
								} else {
									System.out.println("Training process is already running.");
								}
								break;
							case "exit":
								keepExecuting = false;
								prompt.close();
								System.err.println("Bye...");
								// Ends the whole JVM, including Babel and the Python pipes.
								System.exit(0);
								break;
							}
						} catch (InterruptedException | IOException e) {
						}
					}
					
					try {
						prompt.close();
					} catch (Exception e) {
					}
				}
				
			});
			
			clientIndexes = new HashMap<>();
			clientData = new HashMap<>();
			clients = new HashMap<>();
		}
		
		missingClientReplies = 0;
		currentRound = 0;

	}
    
    /**
     * Reads the local-weights line on its own thread so that Babel's event thread is not blocked
     * during local training. currentRound is read when the line arrives and is sent with the
     * weights to the server.
     */
    private void waitForLocalRoundToComplete() {
    	
    	trainingThread = new Thread(new Runnable() {
    		
    		@Override
    		public void run() {
    			
    			String localWeights = pythonReader.nextLine();
    			
    			sendMessage(new RoundCompletedMessage(myIdentifier, currentRound, localWeights), server);
    		}
    	});
    	
    	trainingThread.start();
    }

    @Override
	public void init(Properties props) throws HandlerRegistrationException {

    	// Membership notifications drive registration and offline tracking. The three internal
    	// notifications carry console commands and the final cleanup onto the protocol thread.
    	subscribeNotification(NeighborUp.NOTIFICATION_ID, this::uponNeighborUP);
        subscribeNotification(NeighborDown.NOTIFICATION_ID, this::uponNeighborDOWN);
        
        subscribeNotification(ShowClientsNotification.NOTIFICATION_ID, this::uponShowClientsNotification);
        subscribeNotification(StartTrainingNotification.NOTIFICATION_ID, this::uponStartTrainingNotification);
        subscribeNotification(CleanUpNotification.NOTIFICATION_ID, this::uponCleanUpNotification);
    }
    
	public void setup() throws ProtocolAlreadyExistsException, HandlerRegistrationException, IOException {

		// Order matters: handlers are subscribed, the role's transport protocol is created,
		// initialized and registered, role state is set, Python is started and configured, and
		// only then is this protocol registered with Babel. It must run before start().
		init(props);
		
		if (isClient) {
			ClientProtocol cp = new ClientProtocol();
			cp.init(props);
			babel.registerProtocol(cp);
	        logger.info("Registered Client Protocol");
	        
	        // protocol state
	        nextIndexToAtribute = -1;
	        // A new random UUID is made on each run. The server recognizes re-registrations by
	        // this id, so a restarted client gets a new index.
	        myIdentifier = UUID.randomUUID();
	        server = null;
	        myIndex= -1;
	        
	        // A failure to start Python is printed, and the program ends.
	        try {
				// Any exception while starting or configuring Python is printed and the JVM exits
				// with status 1.
				initalizeClientPythonEnvironment();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			
		} else {
			ServerProtocol sp = new ServerProtocol();
			sp.init(props);
			babel.registerProtocol(sp);
	        logger.info("Registered Server Protocol");
	        
	        // protocol state
	        nextIndexToAtribute = 0;
	        myIdentifier = null;
	        server = null;
	        myIndex= -1;
	        
	        // Only the server reads these two values; clients learn them from
	        // RegisterReplyMessage.
	        rounds = Integer.parseInt(props.getProperty(PAR_FL_ROUNDS, DEFAULT_FL_ROUNDS));
	        local_epoch = Integer.parseInt(props.getProperty(PAR_FL_LOCAL_EPOCH, DEFAULT_FL_LOCAL_EPOCH));
	        
	        try {
				initalizeServerPythonEnvironment();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			
		}
		
        // Then, register myself in babel
        babel.registerProtocol(this);
        logger.info("Registered Application Protocol");
	}
    
    private void startProcessingPythonErrorlog() {
    	
    	// Copies the script's stderr to System.err until keepExecuting is false or the process has
    	// exited. It polls ready() every 500 ms and prints each burst of available lines. On the
    	// server it then interrupts the console so the prompt is shown again after Python's
    	// output.
    	pythonErrorLog = new Thread(new Runnable() {

    		@Override
    		public void run() {
    			
    			while (keepExecuting && pythonProcess.isAlive()) {
    				try {
    					
    					while(! pythonError.ready()) {
    						Thread.sleep(500);
    					}
    					
    					do {
	    					String line = pythonError.readLine();
	
	    					System.err.println(line);
    					} while (pythonError.ready());
    					
    					if (controlThread != null) {
	    					// finish reading terminal output
	    					controlThread.interrupt();
    					}
	    					
    				} catch (IOException | InterruptedException e) {
    				}
    			}
    		}
    	});
    	
    	pythonErrorLog.start();
    }

    
    private void initalizeClientPythonEnvironment() throws IOException, InterruptedException {
    	
    	// Starts "python3 client.py" from the PATH and the working directory. It then sends data
    	// location, batch size and workers, in that order, echoing one acknowledgement line after
    	// each. Rounds, local epoch and index are sent later, once registration succeeds.
    	System.out.println("Initializing Python Clientland");
    	
		// Path to the Python script
        String pythonScript = "client.py";

        // Create a process builder
        ProcessBuilder processBuilder = new ProcessBuilder("python3", pythonScript);

        // Start the process
        pythonProcess = processBuilder.start();
		
        // The PrintStream writes to the script's stdin; each println is followed by flush so the
        // script sees the line at once.
        pythonWriter = new PrintStream(pythonProcess.getOutputStream());
        pythonReader = new Scanner(new InputStreamReader(pythonProcess.getInputStream()));
        pythonError = new BufferedReader(new InputStreamReader(pythonProcess.getErrorStream()));
        
        startProcessingPythonErrorlog();
        
        System.out.println("Setting up the base configuration on pythonland");

        // Send params
        pythonWriter.println(data);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());

        pythonWriter.println(batch_size);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());

        pythonWriter.println(workers);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
    }
    
    private void initalizeServerPythonEnvironment() throws IOException, InterruptedException {
    	
    	// Starts "python3 server.py" and sends five values, each acknowledged by one echoed line:
    	// data location, batch size, workers, rounds and local epoch.
    	System.out.println("Initializing Python Serverland");

        // Path to the Python script
        String pythonScript = "server.py";

        // Create a process builder
        ProcessBuilder processBuilder = new ProcessBuilder("python3", pythonScript);

        // Start the process
        pythonProcess = processBuilder.start();
        
        pythonWriter = new PrintStream(pythonProcess.getOutputStream());
        pythonReader = new Scanner(new InputStreamReader(pythonProcess.getInputStream()));
        pythonError = new BufferedReader(new InputStreamReader(pythonProcess.getErrorStream()));
        
        startProcessingPythonErrorlog();
        
        System.out.println("Setting up the base configuration on pythonland");

        // Send params
        pythonWriter.println(data);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());

        pythonWriter.println(batch_size);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());

        pythonWriter.println(workers);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
        
        pythonWriter.println(rounds);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());

        pythonWriter.println(local_epoch);
        pythonWriter.flush();
        System.out.println(pythonReader.nextLine());
    }
	
    /*--------------------------------- Notifications ---------------------------------------- */
    
    public void uponShowClientsNotification(ShowClientsNotification not, short protoID) {
    	// called in server
    	
    	if (isClient) {
    		// Server only; this notification is triggered from the console's "clients" command.
    		logger.warn("Received a notifaction that is only for a server");
    		return;
    	}
    	
    	// Prints clients by index from 0 up to nextIndexToAtribute - 1, so they appear in
    	// registration order.
    	System.out.println("Client Information\n------------------\n");
    	for (int i=0; i<nextIndexToAtribute; i++) {
    		System.out.println(clientData.get(i));
    	}
    	// Releases the console thread waiting after its trigger; without this it would stay in
    	// wait until interrupted.
    	synchronized (controlThread) {
    		controlThread.notify();
    	}
    }
    
    public void uponStartTrainingNotification(StartTrainingNotification not, short protoID) {
    	// called in server
    	
    	if (isClient) {
    		logger.warn("Received a notifaction that is only for a server");
    		return;
    	}
    	
    	// Every registered client is counted, whatever its state. Python and each client are told
    	// this total, and it also becomes the reset value for later phases.
    	missingClientReplies = clientIndexes.keySet().size();
    	clientsInTraining = missingClientReplies;
    	
    	// Tell python server how many clients will participate
    	pythonWriter.println(missingClientReplies);
    	pythonWriter.flush();
    	
    	// wait for python to announce that clients number is set
    	String line = "";
    	// Echoes and skips any other Python output until a line containing this phrase arrives,
    	// blocking the protocol thread meanwhile.
    	while (! line.contains("Setting up number of clients")) {
    		line = pythonReader.nextLine();
    		System.out.println(line);
    	}
    	
    	// Each client is put in STANDBY first, because the ReadyMessage handler accepts replies
    	// only from STANDBY clients.
    	for (ClientData cd: clientData.values()) {
    		// force a standby state so that this is all managed deterministically
    		cd.setStandby();
    		sendMessage(new PrepareTrainingMessage(missingClientReplies), cd.getClientEndpoint());
    	}
    	
    	running = true;
    	
    	synchronized (controlThread) {
    		controlThread.notify();
    	}
	}
    
    public void uponCleanUpNotification(CleanUpNotification not, short protoID) {
    	
    	// Echoes Python output until a line equal to TERMINATED (ignoring case) arrives. It then
    	// sends "bye", closes the script's stdin and the stderr reader, waits one second and exits
    	// the JVM. It is triggered after the last round.
    	while(true) {
    		String line = pythonReader.nextLine();
    		
    		if (! line.equalsIgnoreCase("TERMINATED")) {
    			System.out.println(line);
    			continue;
    		}
    		
    		// this should terminate pythonland properly 
    		pythonWriter.println("bye");
    		pythonWriter.flush();
    		pythonWriter.close();
    		
    		try {
    			pythonError.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		try {
    			Thread.sleep(Duration.ofSeconds(1));
    		} catch (InterruptedException e) {}
    		System.exit(0);
    	}
    }
    
    
	/*--------------------------------- Messages --------------------------------------- */
    
	public void uponChannelAvailableNotification(ChannelAvailableNotification not, short protoID) {
		// The transport's channel becomes this protocol's default. Both roles register every
		// handler and serializer on it and filter by role inside the handlers. A registration
		// failure exits the JVM.
		registerSharedChannel(not.getChannelID());
		
		setDefaultChannel(not.getChannelID());

		// Register message handlers to the shared channel
		try {
			registerMessageHandler(getDefaultChannel(), RegisterMessage.MSG_ID, this::uponReceiveRegisterMessage);
			registerMessageHandler(getDefaultChannel(), RegisterReplyMessage.MSG_ID, this::uponReceiveRegisterReplyMessage);
			
			registerMessageHandler(getDefaultChannel(), StartTrainingMessage.MSG_ID, this::uponReceiveStartTrainingMessage);
			registerMessageHandler(getDefaultChannel(), PrepareTrainingMessage.MSG_ID, this::uponReceivePrepareTrainingMessage);			
			registerMessageHandler(getDefaultChannel(), ReadyMessage.MSG_ID, this::uponReceiveReadyMessage);
			
			registerMessageHandler(getDefaultChannel(), StartTrainingReplyMessage.MSG_ID, this::uponReceiveStartTrainingReplyMessage);
			registerMessageHandler(getDefaultChannel(), StartNextRoundMessage.MSG_ID, this::uponReceiveStartNextRoundMessage);
			
			registerMessageHandler(getDefaultChannel(), RoundCompletedMessage.MSG_ID, this::uponReceiveRoundCompletedMessage);
			
			registerMessageHandler(getDefaultChannel(), TerminateMessage.MSG_ID, this::uponReceiveTerminateMessage);

			// Register message serializers
			registerMessageSerializer(getDefaultChannel(), RegisterMessage.MSG_ID, RegisterMessage.serializer);
			registerMessageSerializer(getDefaultChannel(), RegisterReplyMessage.MSG_ID, RegisterReplyMessage.serializer);
			
			registerMessageSerializer(getDefaultChannel(), StartTrainingMessage.MSG_ID, StartTrainingMessage.serializer);
			registerMessageSerializer(getDefaultChannel(), PrepareTrainingMessage.MSG_ID, PrepareTrainingMessage.serializer);
			registerMessageSerializer(getDefaultChannel(), ReadyMessage.MSG_ID, ReadyMessage.serializer);
			
			registerMessageSerializer(getDefaultChannel(), StartTrainingReplyMessage.MSG_ID, StartTrainingReplyMessage.serializer);
			registerMessageSerializer(getDefaultChannel(), StartNextRoundMessage.MSG_ID, StartNextRoundMessage.serializer);
			
			registerMessageSerializer(getDefaultChannel(), RoundCompletedMessage.MSG_ID, RoundCompletedMessage.serializer);
			
			registerMessageSerializer(getDefaultChannel(), TerminateMessage.MSG_ID, TerminateMessage.serializer);
			
		} catch (HandlerRegistrationException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public void uponReceiveRegisterMessage(RegisterMessage m, Host from, short protoId, int channel) {
		// called in server
		
    	if (isClient) {
    		logger.warn("Received a message that is only for a server");
    		return;
    	}
		
		
		// A known UUID means re-registration. The client is marked online, its endpoint is updated
		// and it is answered with status 2 and its old index. For example, clients 0 and 1 are
		// registered and client 0 returns from a new port: it keeps index 0, and
		// nextIndexToAtribute stays 2.
		if (clientIndexes.containsKey(m.getHostID())) {
			ClientData cd = clientIndexes.get(m.getHostID());

			if (cd.isOffline()) {
				cd.setOnline();
			}

			// A non-null result is taken as the previous endpoint, and that entry in clients is
			// moved under getClientEndpoint().
			Host old = cd.checkHostIsUpToDate(from);
			if (old != null) {
    			clients.put(cd.getClientEndpoint(), clients.remove(old));
			}
			
			sendMessage(new RegisterReplyMessage(m.getHostID(), (short) 2, cd.getIndex(), rounds, local_epoch), from);
		} else {
			// UUID.fromString throws IllegalArgumentException on a malformed id, so no index is
			// consumed for it.
			UUID clientID = UUID.fromString(m.getHostID());
			int clientIndex = nextIndexToAtribute;
			nextIndexToAtribute++;
			
			ClientData cd = new ClientData(from, clientID, clientIndex);
			
			// The same ClientData is stored in all three maps, so state changes made through one
			// are seen through the others.
			clientIndexes.put(m.getHostID(), cd);
			clientData.put(clientIndex, cd);
			clients.put(from, cd);

			sendMessage(new RegisterReplyMessage(m.getHostID(), (short) 1, clientIndex, rounds, local_epoch), from);
		}
	}
	
	public void uponReceiveRegisterReplyMessage(RegisterReplyMessage m, Host from, short protoId, int channel) {
		// called in client

    	if (! isClient) {
    		logger.warn("Received a message that is only for a client");
    		return;
    	}

		// The reply is matched by UUID string. Only the first matching reply configures the
		// client, because myIndex leaves -1 there.
		if (myIdentifier.toString().equals(m.getHostID())) {
			
			if (! m.isSuccessful()) {
				logger.warn("Failed to register with server: "+from);
			}
			
			if (myIndex == -1) {
				
				// Setting server stops uponNeighborUP from sending further RegisterMessages.
				server = from;
				myIndex = m.getIndex();
				rounds = m.getRounds();
				local_epoch = m.getLocalEpoch();
				
				// Completes Python's configuration after data, batch size and workers: rounds,
				// local epoch and index, each acknowledged by one echoed line.
				pythonWriter.println(rounds);
				pythonWriter.flush();
				System.out.println(pythonReader.nextLine());

				pythonWriter.println(local_epoch);
				pythonWriter.flush();
				System.out.println(pythonReader.nextLine());

				pythonWriter.println(myIndex);
				pythonWriter.flush();
				System.out.println(pythonReader.nextLine());
				
				
				logger.info("Client "+myIdentifier+" is setup with server "+server+" and index "+myIndex+" (rounds: "+rounds+"; local epoch: "+local_epoch+")");
			} else {
				logger.warn("Unexpected RegisterReplyMessage from: "+from);
			}
		} else {
			logger.warn("Received a message for another client (my id: "+myIdentifier.toString()+" destination id: "+m.getHostID()+")");
		}
	}
	
	public void uponReceivePrepareTrainingMessage(PrepareTrainingMessage m, Host from, short protoId, int channel) {
		// called in client

		logger.info("Received PrepareTrainingMessage");
		
    	if (! isClient) {
    		logger.warn("Received a message that is only for a client");
    		return;
    	}

    	// Sends the total client count to Python. A first reply of "ok" (ignoring case) sends
    	// ReadyMessage to the server; a second line is read and echoed either way.
    	pythonWriter.println(m.getTotalClients());
    	pythonWriter.flush();
    	
    	if (pythonReader.nextLine().equalsIgnoreCase("ok"))
    		sendMessage(new ReadyMessage(myIdentifier), from);

    	System.out.println(pythonReader.nextLine());
	}
	
	public void uponReceiveReadyMessage(ReadyMessage m, Host from, short protoId, int channel) {
		// called in server

		logger.info("Received ReadyMessage");
		
    	if (isClient) {
    		logger.warn("Received a message that is only for a server");
    		return;
    	}

    	// An unknown id or a client not in STANDBY only prints an error and interrupts the
    	// console; counters are left unchanged.
    	ClientData cd = clientIndexes.get(m.getClientID());

    	if (cd == null) {
    		System.err.println("Unknown client: "+m.getClientID());

    		if (controlThread != null) {
    			controlThread.interrupt();
    		}
    		return;
    	}
    	
    	if (cd.isStandby()) {
    		// possibly to do checks with transport addr    		
    		cd.setReady();
        	// Each STANDBY client counts once, because it moves to READY. With 3 clients the
        	// counter goes 3, 2, 1, 0, and the third Ready starts training.
        	missingClientReplies--;
        	
        	if (missingClientReplies == 0) {
        		
        		// pass to running
        		for (ClientData c: clientData.values()) {
        			if (c.isReady()) {
        				// Only READY clients are started, and each moves to RUNNING, which the
        				// StartTrainingReply handler requires.
        				sendMessage(new StartTrainingMessage(), c.getClientEndpoint());
        				c.setRunning();
        			}
        		}
        		
        		// tell python server to start and then reset counter
        		pythonWriter.println("Start");
        		pythonWriter.flush();
        		missingClientReplies = clientsInTraining;
        	}
    	} else {
    		System.err.println("Client "+cd.getID()+" ("+cd.getIndex()+") is in incorrect state "+cd.getStateText()+" expected "+ClientData.printState(ClientData.CState.STANDBY));

    		if (controlThread != null) {
    			controlThread.interrupt();
    		}
    	}
        
	}
	
	public void uponReceiveStartTrainingMessage(StartTrainingMessage m, Host from, short protoId, int channel) {
		// called in client
		
		logger.info("Received StartTrainingMessage");
		
    	if (! isClient) {
    		logger.warn("Received a message that is only for a client");
    		return;
    	}

    	// Sends "Start" and echoes one line. Later lines are read until one parses as an integer,
    	// the local train-set size, which is sent back to the server. Non-numeric lines are
    	// skipped silently.
    	pythonWriter.println("Start");
    	pythonWriter.flush();
    	
    	System.out.println(pythonReader.nextLine());
    	
    	while (true) {
    		
    		try {
    			String value = pythonReader.nextLine();
    			int trainsetLen = Integer.parseInt(value);
    			
    			sendMessage(new StartTrainingReplyMessage(myIdentifier, trainsetLen), from);
    			break;
    		} catch (NumberFormatException ex) {}
    	}
	}
	
	public void uponReceiveStartTrainingReplyMessage(StartTrainingReplyMessage m, Host from, short protoId, int channel) {
		// called in server
		
		logger.info("Received StartTrainingReplyMessage");
		
    	if (isClient) {
    		logger.warn("Received a message that is only for the server");
    		return;
    	}
    	
    	ClientData cd = clientIndexes.get(m.getClientID());
    	
    	// Only a known RUNNING client is counted; it stores its train-set size and moves to
    	// WAITING. Anything else prints an error and interrupts the console.
    	if (cd != null && cd.isRunning()) {
    		cd.setTrainDataSetSize(m.getTrainsetLen());
    		cd.setWaiting();
    		
    		missingClientReplies--;

    		if (missingClientReplies == 0) {
    			
    			int counter = 0;
    			boolean cleanUpTerminal = false;

    			// confirm all are waiting
    			for (ClientData c : clients.values()) {
    				// Checks every client in the clients map, including ones not counted for
    				// training; any that is not WAITING marks the console for a later interrupt.
    				if (! c.isWaiting()) {
    					System.err.println("Client "+c.getID()+"("+c.getClientEndpoint()+") is not in Waiting state");
    					cleanUpTerminal = true;
    				} else {
    					counter++;
    				}
    			}
    			
    			// If the WAITING count differs from the training total, round 1 is not started,
    			// and the phase stays stuck with the counter at zero.
    			if (counter != clientsInTraining) {
    				System.err.println("Only "+counter+" clients are in Waiting state (should be "+clientsInTraining+")");
    				
    				if (controlThread != null) {
    					controlThread.interrupt();
    				}
    				return;
    			}
    			
    			currentRound = 1;

    			StringBuilder sb = new StringBuilder();
    			
    			// send python index cd pair prepare to send numbers
    			for (int i=0; i<nextIndexToAtribute; i++) {

    				ClientData c = clientData.get(i);

    				if (c != null && c.isWaiting()) {
        				c.setRunning();
        				
        				// A separator is added only between pairs, so the line has no leading
        				// space.
        				if (! sb.isEmpty())
        					sb.append(" ");
        				sb.append(c.getIndex());
        				sb.append(" ");
        				sb.append(c.getTrainDataSetSize());
    				}
    			}

    			String values = sb.toString();
    			
    			// send values
    			pythonWriter.println(values);
    			pythonWriter.flush();
    			String globalWeights = "";
    			
    			// get response
    			while (globalWeights.isEmpty()) {
    				globalWeights = pythonReader.nextLine();
    			}
    			
    			for (ClientData h : clientData.values()) {
    				if (h.isRunning()) {
    					h.setRound(currentRound);
    					sendMessage(new StartNextRoundMessage(currentRound, globalWeights), h.getClientEndpoint());
    				}
    			}

    			// prepare to accept responses again
    			missingClientReplies = clientsInTraining;

    			if (cleanUpTerminal && controlThread != null) {
    				controlThread.interrupt();
    			}
    		}
    	} else {
    		if (cd == null) {
    			System.err.println("Received a StartTrainingReply from an unkown client: "+m.getClientID());
    		} else {
    			System.err.println("Received a StartTrainingReply from a client in the incorrect state ("+cd.getStateText()
    					+" shoudb be "+ClientData.printState(ClientData.CState.RUNNING)+")");
    		}

    		if (controlThread != null) {
    			controlThread.interrupt();
    		}
    	}
	}
	
	public void uponReceiveStartNextRoundMessage(StartNextRoundMessage m, Host from, short protoId, int channel) {
		// called in client
		
    	if (! isClient) {
    		logger.warn("Received a message that is only for a client");
    		return;
    	}
    	
    	// The round number is kept so that RoundCompletedMessage reports the round being trained.
    	currentRound = m.getRound();
    	
    	System.err.println("Starting round "+currentRound);
    	
		// Sends the global weights to Python as one line, then waits for the local weights off the
		// protocol thread.
		pythonWriter.println(m.getGlobalWeights());
		pythonWriter.flush();
		
		waitForLocalRoundToComplete();
	}

	public void uponReceiveRoundCompletedMessage(RoundCompletedMessage m, Host from, short protoId, int channel) {
		// called in server
		
		logger.info("Received RoundCompletedMessage");
		
    	if (isClient) {
    		logger.warn("Received a message that is only for the server");
    		return;
    	}
    	
    	ClientData cd = clientIndexes.get(m.getClientID());
    	
    	// A known RUNNING client moves to WAITING, and its index and local weights are written to
    	// Python as two lines. Anything else prints an error and interrupts the console.
    	if (cd != null && cd.isRunning()) {
    		cd.setWaiting();
    		pythonWriter.println(cd.getIndex());
    		pythonWriter.println(m.getLocalWeights());
    		pythonWriter.flush();
    		
    		missingClientReplies--;

    		if (missingClientReplies == 0) {
    			int counter = 0;
    			boolean cleanUpTerminal = false;

    			// confirm all are waiting
    			for (ClientData c : clients.values()) {
    				if (! c.isWaiting()) {
    					System.err.println("Client "+c.getID()+"("+c.getClientEndpoint()+") is not in Waiting state");
    					cleanUpTerminal = true;
    				} else {
    					counter++;
    				}
    			}
    			
    			if (counter != clientsInTraining) {
    				System.err.println("Only "+counter+" clients are in Waiting state (should be "+clientsInTraining+")");
    				
    				if (controlThread != null) {
    					controlThread.interrupt();
    				}
    				return;
    			}
    			
    			// advancing to next round 
    			currentRound++;
    			
    			// Rounds count from 1. With rounds = 3, round 1 starts after the train-set sizes,
    			// and completions raise currentRound to 2, then 3, then 4. Since 4 > 3 ends
    			// training, three rounds of local training are run.
    			if (currentRound <= rounds) {    			
	    			// get response (aggregation)
	    			String globalWeights = pythonReader.nextLine();
	    			
	    			for (ClientData h : clientData.values()) {
	    				if (h.isWaiting()) {
	    					h.setRound(currentRound);
	    					h.setRunning();
	    					sendMessage(new StartNextRoundMessage(currentRound, globalWeights), h.getClientEndpoint());
	    				}
	    			}
    			} else {
    				
    				// At the end, WAITING clients get TerminateMessage. The loops are stopped and
    				// cleanup waits for Python's TERMINATED line before exiting.
    				for (ClientData c: clientData.values()) {
    					if (c.isWaiting()) {
    						sendMessage(new TerminateMessage(), c.getClientEndpoint());
    					}
    				}
    				
    				// terminate execution 
    				keepExecuting = false;

	    			pythonErrorLog.interrupt();
    				
	    			if (controlThread != null) {
	    				controlThread.interrupt();
	    			}
	    			
	    			System.out.println("\nTraining has terminated");
	    			
	    			triggerNotification(new CleanUpNotification());
    				
    			}

    			// prepare to accept responses again
    			missingClientReplies = clientsInTraining;

    			if (cleanUpTerminal && controlThread != null) {
    				controlThread.interrupt();
    			}
    		}
    	} else {
    		if (cd == null) {
    			System.err.println("Received a RoundCompletedMessage from an unkown client: "+m.getClientID());
    		} else {
    			System.err.println("Received a RoundCompletedMessage from a client in the incorrect state ("+cd.getStateText()
    					+" shoudb be "+ClientData.printState(ClientData.CState.RUNNING)+")");
    		}

    		if (controlThread != null) {
    			controlThread.interrupt();
    		}
    	}
	}
	
	public void uponReceiveTerminateMessage(TerminateMessage m, Host from, short protoId, int channel) {
		
    	if (! isClient) {
    		logger.warn("Received a message that is only for a client");
    		return;
    	}

    	// Stops the loops, interrupts the stderr reader, closes the script's stdin and exits the
    	// JVM.
    	keepExecuting = false;
    	
		pythonErrorLog.interrupt();
		pythonWriter.close();
		System.exit(0);
	}
	
	
	/*--------------------------------- Connections ---------------------------------------- */
	
    public void uponNeighborUP(NeighborUp not, short protoID) {
    	
    	// Interrupts the console so its prompt follows the log line. An unregistered client sends
    	// RegisterMessage to each neighbor that comes up.
    	logger.info("New neighbor: "+ not.getPeer());
    	
    	if (controlThread != null) {
    		controlThread.interrupt();
    	}
    	
    	if (isClient && server == null)
    		sendMessage(new RegisterMessage(myIdentifier.toString()), not.getPeer());
    }
    
    public void uponNeighborDOWN(NeighborDown not, short protoID) {
    	
    	logger.info("Neighbor lost: "+ not.getPeer());
    	
    	if (! isClient) {
    		// On the server the lost endpoint's client is marked offline; a later RegisterMessage
    		// with the same UUID brings it back online.
    		ClientData cd = clients.get(not.getPeer());
    		
    		if (cd != null) {
    			cd.setOffline();
    		}
    	}
    	
    	if (controlThread != null) {
    		controlThread.interrupt();
    	}
    }
    
    /*--------------------------------- Main ---------------------------------------- */
    public void start() {    	
        // Babel starts first; the console thread exists, and is started, only on the server.
        babel.start();
		logger.info("Babel is started");
		 
		if (controlThread != null)
			controlThread.start();
    }
	
	public static void main(String[] args) throws ProtocolAlreadyExistsException, HandlerRegistrationException, IOException {
		
		// arguments: <client/server> [configFIle] [parameter=value] ... [parameter=value]
		
		if (args.length < 1) {
			System.err.println("Missing arguments");
			System.err.println("arguments: <client/server> [configFIle] [parameter=value] ... [parameter=value]");
			System.exit(1);
		}
		
		boolean client = false;
		
		if (args[0].equalsIgnoreCase("client")) {
			client = true;
		} else if (!args[0].equalsIgnoreCase("server")) {
			System.err.println("Missing arguments");
			System.err.println("arguments: <client/server> [configFIle] [parameter=value] ... [parameter=value]");
			System.exit(1);
		}
		
		boolean hasConfigFile = false;
		
		// The second argument is taken as the configuration file only if a file exists at that
		// path, with symlinks not followed.
		if (args.length >= 2 && Files.exists(Path.of(args[1]), LinkOption.NOFOLLOW_LINKS)) {
			configFileName = args[1];
			hasConfigFile = true;
		}
		
		// The remaining arguments are passed to Babel.loadConfig as overrides. For example,
		// "client CentralizedFL.BatchSize=8" names no file, so the remainder is
		// ["CentralizedFL.BatchSize=8"].
		args = Arrays.copyOfRange(args, hasConfigFile ? 2 : 1, args.length);
		
		// Create the application protocol
        CentralizedFL csmt = new CentralizedFL(client, args);
        
        // The order of construction, setup and start is required: setup registers the protocols
        // and Python before Babel starts.
        csmt.setup();
        
        csmt.start();
	}
}
