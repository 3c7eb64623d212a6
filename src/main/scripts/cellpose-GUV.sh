#!/bin/sh
# Runs Cellpose on the directory of single-plane TIFFs given as the only argument and saves each
# plane's labels beside it as <name>_cp_masks.tif. Its log goes to standard output.
exec python -m cellpose --dir "$1" --pretrained_model cyto2 --chan 0 --chan2 0 --diameter 0 \
	--save_tif --no_npy --verbose 2>&1
