package com.beldavan.ringthonenokiajadul.terlengkap;

// receives the stream metadata loaded for an item
        final class Audio279816MetadataCallback implements MetadataTask.Callback {
            final Audio279816 audio;
            final AudioItem item;
            
            Audio279816MetadataCallback(final Audio279816 audio, final AudioItem item) {
                this.audio = audio;
                this.item = item;
            }

            @Override
            public final void onLoaded(StreamMetadata streamMetadata) {                
                    // Hands the loaded metadata back to the activity together with the item it was
                    // requested for, so the result applies to that item.
                    audio.showTrackInfo(item, streamMetadata);
            }

            @Override
            public final void onLoadError(String address, int error) {
                // Only a malformed or unreachable status page keeps the stream's address; a cancel
                // is ignored and not stored.
                switch (error) {
                    case MetadataTask.ERROR_MALFORMED:
                    case MetadataTask.ERROR_UNREACHABLE:
                        // keep the stream's address for these codes
                        audio.lastErrorHtml = address;                        
                        break;
                }
            }
        }
