// Stand-in: a null audio device for machines without sound, that paces the audio written to it at
// the real rate and drops it.
package com.renverel.stubs.audio;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers the {@link NullMixer} to Java Sound while no other mixer provider, such as the JDK's own,
 * offers a mixer with source data lines. Java Sound asks the providers on the class path before the
 * JDK's, so the null device steps aside wherever a real sound device is found.
 */
public class NullMixerProvider extends MixerProvider {

    private static final NullMixer MIXER = new NullMixer();
    private static final Line.Info SOURCE = new Line.Info(SourceDataLine.class);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return realDevicePresent() ? new Mixer.Info[0] : new Mixer.Info[] {NullMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null ? !realDevicePresent() : info == NullMixer.INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    private static boolean realDevicePresent() {
        return ServiceLoader.load(MixerProvider.class).stream()
                .filter(p -> p.type() != NullMixerProvider.class)
                .anyMatch(NullMixerProvider::offersSourceLines);
    }

    private static boolean offersSourceLines(ServiceLoader.Provider<MixerProvider> p) {
        try {
            MixerProvider provider = p.get();
            for (Mixer.Info info : provider.getMixerInfo()) {
                if (provider.getMixer(info).isLineSupported(SOURCE)) {
                    return true;
                }
            }
        } catch (RuntimeException | ServiceConfigurationError e) {
            // a provider that fails offers nothing
        }
        return false;
    }
}
