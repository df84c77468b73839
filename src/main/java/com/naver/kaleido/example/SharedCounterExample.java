package com.naver.kaleido.example;

import com.naver.kaleido.Authentication;
import com.naver.kaleido.Config;
import com.naver.kaleido.DataTypeOptions;
import com.naver.kaleido.Kaleido;
import com.naver.kaleido.KaleidoClient;
import com.naver.kaleido.KaleidoIntCnt;
import com.naver.kaleido.PublicPermission;
import com.naver.kaleido.PushSyncAgent;

/**
 * Two clients, alice's and bob's, share the counter "visits" through a running server (the
 * server stand-in: host and port as arguments, else Config's) and print what each sees.
 */
public class SharedCounterExample {
	public static void main(String[] args) throws Exception {
		if (args.length == 2)
			Config.Kaleido.setServer(args[0], Integer.parseInt(args[1]));
		Config.Kaleido.setInMemoryStorage(true);
		KaleidoClient alice = Kaleido.createClient("alice-phone", null, "example", new Authentication("alice"));
		KaleidoClient bob = Kaleido.createClient("bob-laptop", null, "example", new Authentication("bob"));
		System.out.println("alice connects: " + alice.connect(new PushSyncAgent()).get());
		System.out.println("bob connects: " + bob.connect(new PushSyncAgent()).get());

		// any logged-in user may write
		DataTypeOptions options = new DataTypeOptions.Builder().setPublicAcl(PublicPermission.ALL_NONE_LOGIN_WRITE).build();
		KaleidoIntCnt aliceVisits = KaleidoIntCnt.attachOrCreate(alice, "visits", options);
		alice.sync().get();
		aliceVisits.inc(5);
		System.out.println("alice adds 5, syncs: " + alice.sync().get() + ", sees " + aliceVisits.get());

		KaleidoIntCnt bobVisits = KaleidoIntCnt.attach(bob, "visits", null);
		System.out.println("bob attaches, syncs: " + bob.sync().get() + ", sees " + bobVisits.get());
		// a first connect returns before the client's push channel is open: give it a moment
		Thread.sleep(1000);
		int before = aliceVisits.get();
		bobVisits.inc(3);
		System.out.println("bob adds 3, syncs: " + bob.sync().get() + ", sees " + bobVisits.get());

		// the server pushes bob's change to alice, who pulls it without syncing herself
		for (int i = 0; i < 100 && aliceVisits.get() == before; i++)
			Thread.sleep(20);
		System.out.println((aliceVisits.get() != before ? "alice is pushed bob's change" : "alice is not pushed bob's change")
				+ ", sees " + aliceVisits.get());

		alice.disconnect();
		bob.disconnect();
		System.exit(0);
	}
}
