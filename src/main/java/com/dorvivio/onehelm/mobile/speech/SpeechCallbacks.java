package com.dorvivio.onehelm.mobile.speech;

interface SpeechCallbacks {
    interface Listener {
        /**
         * Carries the emitting source, so one listener can tell emitters apart.
         */
        void onText(SpeechCallbacks source, String text, boolean isFinal);

        void onDone(SpeechCallbacks source, String text);

        /** Called on recognition failure, with the partial transcript (possibly empty). */
        void onError(SpeechCallbacks source, String message, String partialText);
    }
}
