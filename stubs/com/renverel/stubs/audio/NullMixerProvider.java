// Stand-in: a null audio device for machines without sound, that paces the audio written to it at
// the real rate and drops it.
package com.renverel.stubs.audio;

import java.util.Iterator;
import java.util.ServiceLoader;

import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers the NullMixer to Java Sound while no other mixer provider, such as the JDK's own, offers
 * a mixer with source data lines: the null device steps aside wherever a real sound device is found.
 */
public class NullMixerProvider extends MixerProvider {

    private static final Mixer MIXER = new NullMixer();

    public Mixer.Info[] getMixerInfo() {
        return realDevicePresent() ? new Mixer.Info[0] : new Mixer.Info[] {NullMixer.INFO};
    }

    /**
     * null asks for the default mixer.
     */
    public Mixer getMixer(Mixer.Info info) {
        if (info == null ? !realDevicePresent() : info == NullMixer.INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    private static boolean realDevicePresent() {
        Line.Info source = new Line.Info(SourceDataLine.class);
        for (Iterator i = ServiceLoader.load(MixerProvider.class).iterator(); i.hasNext();) {
            try {
                MixerProvider provider = (MixerProvider) i.next();
                Mixer.Info[] infos = provider instanceof NullMixerProvider ? new Mixer.Info[0] : provider.getMixerInfo();
                for (int j = 0; j < infos.length; j++) {
                    if (provider.getMixer(infos[j]).isLineSupported(source)) return true;
                }
            } catch (Throwable t) {
                // a provider that fails offers nothing
            }
        }
        return false;
    }
}
