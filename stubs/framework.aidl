// Stand-in for the platform's preprocessed AIDL: the one framework parcelable that stubs/aidl uses.
parcelable android.os.Bundle;
