/*
 * Runs the JavaFX application. The constructor records the single instance. start opens a first
 * document window with 2 input and 6 output channels, then starts a service that probes USB serial
 * ports once a second. Each probe tries every ProtocolEnum value on every port name, and a found
 * Serial connects the first window with the protocol that matched.
 */
package com.dortatra.miumax;

import com.dortatra.miumax.protocol.ProtocolEnum;
import com.dortatra.miumax.serial.Serial;
import com.dortatra.miumax.utils.ApplicationUtils;
import com.dortatra.miumax.view.controller.DocumentWindowController;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.stage.Stage;
import javafx.util.Duration;

public class MiumaxApplication extends Application 
{
	/**
	 * Set by the constructor, so it stays null until JavaFX builds the instance; getSingleton and
	 * applyToAllDocumentWindows depend on that having happened.
	 */
	private static MiumaxApplication singleton = null;//Solo puede haber un objeto (el mismo)

	private final ObservableList<DocumentWindowController> windowList = FXCollections.observableArrayList();
	
	int inputChannelCount;

	public static MiumaxApplication getSingleton() 
	{
		return singleton;
	}
	
	public static void applyToAllDocumentWindows(Consumer<DocumentWindowController> fn) 
	{
		for ( DocumentWindowController dwc : getSingleton().getDocumentWindowControllers() ) 
		{
			fn.accept(dwc);
		}
	}
	
	public MiumaxApplication() 
	{
		//singleton es la clase que esta inicializando, es decir, 'this' es nuestra clase central
		assert singleton == null;
		singleton = this;
	}
	
	/**
	 * Read-only view of the live list, so callers see later additions but cannot add or remove
	 * windows.
	 */
	public List<DocumentWindowController> getDocumentWindowControllers() 
	{
		return Collections.unmodifiableList(windowList);
	}

	public void start(Stage primaryStage) 
	{
		if (windowList.isEmpty()) 
		{
			DocumentWindowController windowController = makeNewWindow(2, 6);
			windowList.add(windowController);
		}
		windowList.get(0).openWindow(); //Justo aqui se abre la primera ventana
		
		//thread schedule
		
		TestComportScheduledService t = new TestComportScheduledService();
		t.setDelay(Duration.ZERO);
		t.setPeriod(Duration.millis(1000));
		t.start();
	}

	private DocumentWindowController makeNewWindow(int inpChannelCount, int outpChannelCount)
	{
		DocumentWindowController controller = new DocumentWindowController(inpChannelCount, outpChannelCount);
		// The icon is set on the JavaFX thread; when called from another thread it is deferred
		// with runLater.
		if ( Platform.isFxApplicationThread() ) 
		{
			ApplicationUtils.setWindowIcon(controller.getStage());
		}
		else {
			Platform.runLater(() -> {
				ApplicationUtils.setWindowIcon(controller.getStage());
			});
		}
		return controller;
	}

	class TestComportScheduledService extends ScheduledService<Serial> 
	{
		@Override
		protected Task<Serial> createTask() 
		{
			return new Task<Serial>()
			{
				// Holds the last protocol tried by call; when call returns a Serial this is the
				// protocol that found it, and updateValue passes it to connect.
				private ProtocolEnum probedProtocol;
				@Override
				protected void updateValue(Serial value) 
				{
					super.updateValue(value);
					if ( value != null ) /* si call retorna != null*/
					{
						windowList.get(0).connect(value, probedProtocol);	//Le paso por ejemplo .../COM3					
					}
				}

				@Override
				protected Serial call() throws Exception 
				{
					Serial serial = null;
					// While the first window is connected, each one-second run returns null at
					// once and nothing reconnects.
					if ( !windowList.get(0).isConnected() ) 
					{
						//get all serial with USB Devices; the first one that answers is returned
						for ( String name : Serial.getUsbSerialPortNames() ) 
						{
							for ( ProtocolEnum protocolEnum: ProtocolEnum.values() ) 
							{
								probedProtocol = protocolEnum;
								serial = Serial.searchDevice(name, protocolEnum);
								if ( serial != null ) 
								{
									return serial;
								}
								// Pauses 100 ms after each failed attempt, so for example three
								// ports and two protocols can take about 600 ms per run.
								Thread.sleep(100);
							}
						}
					}
					return null;
				}
			};
		}
	}
		
}
