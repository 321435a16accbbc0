# The road south out of the field: the trial version ends here.
trial
message 前方的道路还没有开放。
