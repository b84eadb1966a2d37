/*
 * Lists five ad kinds, each declared with an integer passed to its constructor.
 */
package com.elmelia.client.android;

import java.util.concurrent.atomic.AtomicInteger;

public enum AdType {
	
    preapp(2),inapp(2),
    banner(10),
    preinter(20),ininter(20);
    
    AdType(int p){
        new AtomicInteger(p);
        
    }

}
