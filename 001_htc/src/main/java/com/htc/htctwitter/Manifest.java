package com.htc.htctwitter;

public final class Manifest {
   public static final class permission {
      /**
       * Full name of the useprovider permission, kept as a constant.
       */
      public static final String useprovider="com.htc.htctwitter.permission.useprovider";
   }
}
