/* Stand-in for PEAK's native PCANBasic library: only lets System.loadLibrary("PCANBasic") succeed. */ int pcanbasic_stand_in;
